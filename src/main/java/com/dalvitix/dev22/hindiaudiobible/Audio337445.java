/*
 * Shows one audio playlist in a RecyclerView under a player bar, and drives playback through a
 * bound AudioService and file caching through a bound AudioCacheService. The playlist is built
 * straight from resource arrays, or, when those arrays are expandable, is loaded, expanded and
 * saved by Audio337445_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. Services are bound and receivers registered in onStart and released in
 * onStop, so the player bar tracks the service only while the activity is visible. Row context
 * menus fetch track info into a dialog, share text, or set a ringtone, notification or alarm sound
 * after the write-settings and storage permission steps. Shuffle and repeat choices are stored in
 * shared preferences and pushed to both the local playlist and the service's playlist.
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

import com.dalvitix.dev22.hindiaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev22.hindiaudiobible.CacheItem.CacheState;
import com.dalvitix.dev22.hindiaudiobible.Playlist.AdvanceReason;
import com.dalvitix.dev22.hindiaudiobible.Playlist.LoadPolicy;
import com.dalvitix.dev22.hindiaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev22.hindiaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles the player bar buttons itself, and receives row clicks and row context-menu requests
 * from PlaylistAdapter, which refreshList constructs with this activity as both of its listeners.
 */
public class Audio337445 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, one per restored
     * field; the status text key lets the player bar title survive recreation.
     */
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    /**
     * These three keys restore the refresh-spinner request, whether the refresh menu item is kept,
     * and whether the playlist goes through the manager service.
     */
    private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys for the track-info dialog state, so a rotation during a fetch or while the dialog is
     * open brings back the same item, text and scroll offset.
     */
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_SHOW_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Actions sent to Audio337445_PlaylistManager and the broadcast names the receiver registered
     * in onStart filters on; the manager intents carry the extras declared just below.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.broadcast.ERROR";
    /**
     * Extras on manager intents: the ids of the four parallel resource arrays that describe the
     * tracks, the playlist file name, a maximum age for a saved file, the status on error, and
     * whether to save after expanding.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME_2 = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Single file name used for loading, saving and expanding, and for the load intent attached to
     * a download-then-play request.
     */
    private static final String PLAYLIST_FILENAME = "Audio337445_playlist.json";
    /**
     * Broadcasts from SetRingtoneService after setSound starts it; SetRingtoneReceiver is
     * registered for both in onStart.
     */
    private static final String BROADCAST_SET_RINGTONE_RINGTONE_SET = "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_SET_RINGTONE_ERROR = "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR";

    /**
     * Analytics event name and category passed to Analytics.trackEvent on play, refresh and
     * track-info actions.
     */
    private static final String EVENT = "Audio";
    private static final String CATEGORY = "Audio337445";

    /**
     * Intent extra naming a row to play once both the playlist and the service are available; -1
     * when absent.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares it; isHelperEnabled asks it whether the
     * helper is on for this activity.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Last background colour given to applyToolbarColors; -1 from the caller leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; compared against
     * the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Set when the audio binding connects and cleared only in onDestroy, so a stale reference can
     * outlive a disconnect; most callers null-check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * True only between the cache connection callback and onStop or a disconnect; cacheService is
     * the service obtained through that binding.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Background cache reconciliation; cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog and filled in
     * onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;

    /**
     * Track-info texts filled by setTrackInfo and shown by onPrepareDialog; an empty or null text
     * hides that section. All are saved in the Bundle so the dialog can be rebuilt after
     * recreation.
     */
    int trackScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; set before the progress dialog is shown and cleared when
     * the info arrives, fails or is cancelled. Saved as a Parcelable so a recreated activity still
     * knows a fetch was pending.
     */
    AudioItem pendingItem;

    /**
     * The fetch task currently running for pendingItem; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile so a write from another thread is seen on the UI thread; isNewHtml treats a uri
     * equal to this value as not new, which makes a live stream skip the metadata fetch.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need the manager service; decides between loading through the
     * manager and building directly in onCreate, and gates saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for row 0 to play once both the playlist and the service are ready; refreshList and the
     * service connection clear it after one use.
     */
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view becomes a progress spinner; null before the menu exists
     * or when needRefresh removed it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefresh call made while refreshItem was null; onCreateOptionsMenu replays it
     * once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; set whenever the playlist is expandable.
     */
    private boolean needRefresh;

    /**
     * Keys in this activity's private preferences: savePosition writes all three, and refreshList
     * reads the list index to scroll back to it.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_PROGRESS = 3;

    /**
     * Context-menu group ids: the group names the action and the item id carries the row position.
     * The three sound ids also serve as permission request codes, so onRequestPermissionsResult
     * knows which sound to set.
     */
    protected static final int CM_SET_RINGTONE = 1;
    protected static final int CM_SET_NOTIFICATION_SOUND = 2;
    protected static final int CM_SET_ALARM_SOUND = 3;
    protected static final int CM_SHARE = 4;
    private static final int CM_TRACK_INFO = 6;
    protected static final int CM_FILE_DOWNLOAD = 11;
    protected static final int CM_FILE_PLAY = 14;
    private static final int CM_FILE_DOWNLOAD_NO_PLAY = 12;
    private static final int CM_FILE_STOP_DOWNLOAD = 13;
    private static final int CM_PLAY_NO_CACHE = 15;
    private static final int CM_PAUSE = 16;
    private static final int CM_STOP_PLAYING = 17;
    private static final int CM_RESET_POSITION = 18;
    private static final int CM_FILE_DELETE = 19;

    /**
     * True from showTrackInfo until the dialog's OK or cancel; saved in the Bundle, and when
     * restored as true onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheListener;

    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to LabelFormatter.getLabel when building fallback share text; nothing in this class
     * changes it from -1.
     */
    int playingIndex = -1;

    /**
     * Sound type and row held across the permission dialog, the system settings screen and the
     * permission callback; -1 means no request pending, and every outcome resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so repeated taps change the text of a single toast.
     */
    private Toast toast = null;

    /**
     * Starting tint values; applyColors replaces primaryColor in onCreate when the toolbar theme
     * attribute resolves, and secondaryColor follows from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true between connect and onStop or disconnect; bindRequested stops onStart
     * from binding again while a bind is already pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Which row context-menu actions are offered; the sound actions are also checked again in
     * onContextItemSelected before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When true, onCreateOptionsMenu shows the share item as a toolbar action; when false the item
     * is removed.
     */
    private boolean shareAsAction = true;

    /**
     * Flipped on each blinker tick to toggle the current-time label while paused.
     */
    private boolean blinkOn = false;

    /**
     * Created during construction on the main thread, so runnables posted from fetch callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 when no display is found.
     */
    private int rotation = -1;
    /**
     * Row requested through the AUTOPLAY_TRACK extra; reset to -1 after the first attempt so it
     * plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks the shared static helper whether it is enabled for this activity, passing "none" as its
     * second argument.
     */
    @Override
    protected final boolean isHelperEnabled() {return helper.isEnabled(this,"none");}

    @Override
    public final String[] getActivityClasses() {return getResources().getStringArray(R.array.activity_000_classes);}

    @Override
    protected final String getActivityTitle() {return getString(R.string.Audio337445_activity_title);}

    @Override
    protected final void setContentLayout() {setContentView(R.layout.audio_main);}

    /**
     * Overridden with an empty body and no super call, so the base class's handling of this
     * callback does not run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the player controls, wires the buttons, sets up the list and restores saved state,
     * then either asks the manager service for the playlist or builds it from resource arrays.
     * Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio337445_activity_title);

        // With the inflated id set to NO_ID, the inflated root keeps the id from its own layout
        // instead of taking one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final ViewStub finalStub = stub;
            View inflated = finalStub.inflate();

            if (inflated == null) {
                finalStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when the field is still null; updatePlayPause uses the same
        // lazy lookup.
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

        // Prev, next, shuffle and repeat buttons are only wired here; onClick tells them apart by
        // view id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // A fixed-size recycler lets row changes skip a full relayout of the list itself.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Set when the Bundle holds a pending track-info item; it forces a fresh playlist load
        // (maximum age 0) below.
        boolean is7Pending = false;

        // Restores dialog and fetch state first, so the decisions below can depend on
        // showingTrackInfo and the pending item.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOW_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);

            if (pendingItem != null) {
                is7Pending = true;
            }

            trackTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);

            // Restored status text goes back into the title view right away; later playback
            // refreshes may replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the refresh spinner and menu choices so onCreateOptionsMenu recreates them
            // the same way.
            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        // Only the autoplay row is taken from the launching intent; -1 when the extra is absent.
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, decide how to get the playlist; when it is busy, its pending
        // broadcast will deliver the playlist instead.
        if (!Audio337445_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337445_track_types, R.array.Audio337445_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Maximum age in ms: 0 while track info is shown or pending, otherwise
                // 24*60*60*1000 = 86,400,000 ms, one day.
                long secs = showingTrackInfo || is7Pending ? 0 : 24 * 60 * 60 * 1000;
                // The answer comes back asynchronously as a LOADED or NOT_LOADED broadcast to
                // PlaylistManagerReceiver.
                loadPlaylist(secs);
            } else {
                // Build the playlist from the resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same path, modes and id as expandPlaylist uses, so playlists from both routes
                // can be compared with matches.
                builder.path = "Audio337445/" + "playlist_351960_214224_337445";

                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio337445_track_files,
                        R.array.Audio337445_track_titles, R.array.Audio337445_track_descriptions,
                        R.array.Audio337445_track_types);
                // Shuffle and repeat come from the stored preferences, so the new list starts in
                // the user's last chosen modes.
                tracksBuilder.loadPolicy = LoadPolicy.AUTOMATIC;
                tracksBuilder.shuffleMode = shuffleMode();
                tracksBuilder.repeatMode = repeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // Creates the adapter and may start autoplay if the service is already bound.
                refreshList();
            }
        } else {
            // Manager busy: on a fresh start recompute the flags; after recreation keep the
            // restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio337445_track_types, R.array.Audio337445_track_files);
                needRefresh = playlistExpandable;
            }

            // Show the spinner for an expansion still running, or queue it until the menu exists.
            if (Audio337445_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if(display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColors to take the foreground colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Tints the player bar: -1 derives the primary colour from the toolbar theme, any other value
     * is used as given. The secondary colour is the theme's inactive shade of the primary, used
     * for shuffle and repeat when they are off.
     */
    private void applyColors(int playerColor) {
        if (playerColor == -1) {
            int t = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (t != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, t));
            }
        } else {
            primaryColor = playerColor;
        }

        // Falls back to the primary colour when the theme attribute does not resolve.
        secondaryColor = primaryColor;

        int t = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (t != 0) {
            Context st = ThemeUtils.getThemedContext(this, t);
            secondaryColor = ThemeUtils.getInactiveColor(st, primaryColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView)findViewById(R.id.prev);

        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);

        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start with the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator switch to the primary tint when the mode is on.
        view = (ImageView)findViewById(R.id.indicator_shuffle);

        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int backgroundColor, int playerColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(playerColor);
    }

    /**
     * Lower-cases EVENT and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        return EVENT.toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds the audio and cache services if not already bound, registers
     * the three local receivers and redraws the player bar. Binding completes asynchronously, so
     * the connection callbacks finish the setup.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        final Intent intent;

        // bindRequested blocks a second bind while a bind is in flight.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only in the connection callback, so this check sees false until
        // the first connection arrives.
        if (!cacheBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                        AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created once per start and set back to null in onStop, which pairs every
        // register with one unregister.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_SET_RINGTONE_RINGTONE_SET);
            filter.addAction(BROADCAST_SET_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start audioService may still be null, so the bar shows the no-track state
        // until the connection calls this again.
        refreshPlayback();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status2 = Audio337445_PlaylistManager.getStatus(this);

            // EXPANDED starts expansion again; SAVED reloads the saved file if it is at most one
            // day (86,400,000 ms) old.
            if (status2 == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status2 == PlaylistStatus.SAVED) {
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
        // Stores scroll position, player state and current track so refreshList can scroll back
        // later.
        super.onPause();

        savePosition();

        // Cleared on every pause; only onRetainCustomNonConfigurationInstance sets it.
        retained = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, since that work is still using the
        // shared current playlist.
        if (playlistExpandable && !Audio337445_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the views stops progressUpdater from rescheduling and makes refreshPlayback look
        // them up and refresh the title again.
        trackTitleView = null;
        seekBar = null;

        // Removes a visible spinner; startProgressWhenReady is cleared too.
        hideRefresh();
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change; the base class
        // still supplies the return value.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(EXTRA_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOW_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read live from the dialog's scroll view so the reopened dialog
        // lands at the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackScrollY);
            }
        }

        outState.putString(EXTRA_TRACK_INFO_TITLE, trackTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a playlist carrying only path, modes and id, stores it as the manager's current
     * playlist, then asks the manager to fill it from the four resource arrays and save it
     * afterwards. Completion arrives as BROADCAST_PLAYLIST_EXPANDED or BROADCAST_ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio337445_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Audio337445/" + "playlist_351960_214224_337445";
        builder.loadPolicy = LoadPolicy.AUTOMATIC;
        builder.shuffleMode = shuffleMode();
        builder.repeatMode = repeatMode();
        builder.id = getClass().getName();
        // The playlist is handed over through a static field because the intent carries only
        // resource ids and the file name.
        Audio337445_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio337445_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio337445_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio337445_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio337445_track_types);

        intent.putExtra(EXTRA_FILENAME_2, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        showRefresh();
    }

    /**
     * Adopts the service's playlist when it matches the local one, otherwise hands the local
     * playlist to the service, then runs any pending autoplay. Both this callback and refreshList
     * try autoplay, since either the playlist or the service may arrive last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is read from the binder's serviceRef; serviceBound is set before
            // refreshPlayback so the bar sees the bound state.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlayback();

            // Paused on this playlist: blink the current time as the paused cue.
            if (audioService != null && isCurrentPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist wins when it matches, keeping its current index and
                // state; an empty or missing one is replaced by the local playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter must show the same instance the service advances, or the
                        // highlighted row would drift from the playing track.
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Plays the requested row only when the service is stopped, or paused on another
                // playlist; a service busy with this list is left alone. The request is then
                // dropped either way.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators use stored preferences, now that the service's playlist may have been
            // swapped.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Switches the cache service to the shared audio_cache.dat file first, then merges this
     * activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio337445_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService is kept; cacheBound false makes onStart bind again on the next start.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Creates the adapter on first call or swaps in the current playlist, scrolls to the saved
     * row, then starts a pending autoplay if the service is bound. Requested rows follow the same
     * stopped-or-paused-elsewhere rule as the service connection.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio337445));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row savePosition stored; 0 when nothing was saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                // Autoplay starts only when the service is stopped, or is paused on a
                // different playlist. A service busy with this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared once both playlist and service exist, whether or not playback started.
            autoPlayFirst = false;
        }
    }

    @Override
    public final void onItemClick(int currentIndex) {
        if (currentIndex < 0) {
            return;
        }

        playTrack(currentIndex);
        eventName();
        getString(R.string.Audio337445_activity_title);
        Analytics.trackEvent(EVENT, "Play", CATEGORY);
    }

    /**
     * Moves the local current index, then, when a service reference exists, hands it the playlist
     * and sends a play intent with the row. Sending through startService keeps the service running
     * apart from the binding; without a service only the index changes.
     */
    private void playTrack(int currentIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(currentIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        // The adapter is used to check the row holds an item; a null item stops here without
        // contacting the service.
        AudioItem item = adapter != null ? adapter.getItem(currentIndex) : null;

        if (item == null) {
            // Nothing selected - ignore
        } else if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", currentIndex);
            startService(intent);
            // Nulling the title view makes the next refreshPlayback take the title from the
            // service.
            trackTitleView = null;

            // After a disconnect, rebinds with the same play intent; otherwise redraws the bar
            // now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayback();
            }
        }
    }

    /**
     * Preference keys holding the ShuffleMode and RepeatMode enum names.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * A named preferences file, so the modes are stored apart from this activity's own
     * getPreferences file.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, stores it, and
     * shows the toast when non-empty. commit writes synchronously, so repeatMode() right
     * afterwards reads the new value.
     */
    private void setRepeatMode(RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);
        SharedPreferences prefs = prefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local and service playlists, reshuffling when switching to SHUFFLE;
     * switching to SEQUENTIAL only changes the mode field here. The stored value is what
     * shuffleMode() later returns.
     */
    private void setShuffleMode(ShuffleMode newShuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;

            if (newShuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;

            // The service playlist is reshuffled only when there is no local playlist or
            // hasSameOrder reports its order differs from the local one.
            if (newShuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newShuffleMode);
        SharedPreferences prefs = prefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored repeat-mode name, default OFF; valueOf throws if the stored text is not a
     * RepeatMode name. The playlist and service fallbacks are reached only when prefs() returns
     * null.
     */
    private RepeatMode repeatMode() {
        final SharedPreferences prefs = prefs();
        RepeatMode repeatMode = prefs != null ? RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name())) : null;

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as repeatMode for shuffle, default SEQUENTIAL: with nothing stored, "SEQUENTIAL"
     * maps to ShuffleMode.SEQUENTIAL.
     */
    private ShuffleMode shuffleMode() {
        final SharedPreferences prefs = prefs();
        ShuffleMode shuffleMode = prefs != null ? ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name())) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (empty list or no row fully
     * shown), plus the playlist's player state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstItem);

                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu, places or removes share, and keeps refresh only when the playlist is
     * expandable; a spinner asked for before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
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

        if (needRefresh) {
            // Keeping this reference lets showRefresh and hideRefresh swap its action view later.
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class's createOptionsMenu for its own items and
        // the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Toggle the Shuffle Mode menu item check mark on or off, based on the playlist's
        // current shuffle mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(shuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Toggle the Repeat Mode menu item check mark based on the playlist's current
        // repeat mode.
        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(itemId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Stores the scroll position before the list is replaced by the expanded playlist.
                savePosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio337445_activity_title);
                Analytics.trackEvent(EVENT, "Refresh", CATEGORY);
                Analytics.trackEvent(EVENT, "Refresh", null);
                handled = true;
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the uri of a remote item; otherwise it describes the local
                // current item, and finally falls back to a label.
                String listeningToString = "";

                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();

                    if (titleText != null && titleText.length() > 0
                            && !titleText.equals(getString(R.string.no_track))) {
                        listeningToString = getString(R.string.listening_to, titleText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningToString.length() > 0) {
                            listeningToString += " ";
                        }

                        listeningToString += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningToString = describeItem(playlist.getCurrentItem());
                }

                // If no message, use the app's label as the message.
                if (listeningToString.length() == 0) {
                    listeningToString = getString(R.string.listening_to, LabelFormatter.getLabel(this, playingIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToString);
                startActivity(intent);
                handled = true;
                break;
        }

        // Unhandled items go to the base class.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the local playlist exist and the service's playlist
     * matches this one; most controls use it to decide whether to talk to the service.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item also needs telephony; isPhone treats a missing TelephonyManager as a
        // phone.
        if (ringtoneAllowed && isPhone()) {
            menu.add(CM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(CM_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(CM_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(CM_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        // Track info is fetched by onPrepareDialog once the progress dialog is shown with
        // pendingItem set.
        if (groupId == CM_TRACK_INFO) {
            if (playlist != null) {
                AudioItem trackInfoItem = playlist.getItem(position);

                if (trackInfoItem != null) {
                    trackInfoItem.type.isLiveStream();
                    pendingItem = trackInfoItem;
                    showDialog(DLG_PROGRESS);
                }
            }

            return true;
        }

        switch (groupId) {
            // Each sound action first needs permission to write system settings; without it the
            // user is sent to the settings screen, and onActivityResult resumes with the stored
            // type and row.
            case CM_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CM_SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(CM_SET_RINGTONE, position);
                    }
                }

                break;

            case CM_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CM_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(CM_SET_NOTIFICATION_SOUND, position);
                    }
                }

                break;

            case CM_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CM_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(CM_SET_ALARM_SOUND, position);
                    }
                }

                break;

            case CM_SHARE:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            String listeningToString = describeItem(item);

                            if (listeningToString.length() == 0) {
                                listeningToString = getString(R.string.listening_to, LabelFormatter.getLabel(this, playingIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningToString);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            // Builds a play intent for the row, wraps it in a PendingIntent, and has the cache
            // service download the file and then fire it. Fresh request codes from IdGenerator
            // keep each PendingIntent from replacing an earlier one with an equal intent.
            case CM_FILE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist resumePlaylist = playlist;
                        String resumeTitle = item.title;
                        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                        if (resumePlaylist != null) {
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", resumePlaylist.id);
                        }

                        // The manager prefix, the playlist id and a pending load intent go along
                        // so the play request can reload this playlist later.
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio337445_PlaylistManager.getActionPrefix());

                        if (resumeTitle != null && !resumeTitle.isEmpty()) {
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", resumeTitle);
                        }

                        Intent iLoad = Audio337445_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), iLoad, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this, requestCode, intent, 0);

                        if (autoPlay != null) {
                            // The bound cache service is called directly; without it the same
                            // download goes out as a DOWNLOAD intent with the autoplay intent
                            // attached.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.uri, false, true, autoPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(downloadIntent);
                            }

                            eventName();
                            getString(R.string.Audio337445_activity_title);
                            Analytics.trackEvent(EVENT, "Play", CATEGORY);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Download only; the row's file is cached without playing it.
            case CM_FILE_DOWNLOAD_NO_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            // Cancelling works only through the bound cache service; without it nothing happens.
            case CM_FILE_STOP_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }

                break;

            // Both play entries start the row through playTrack.
            case CM_FILE_PLAY:
                playTrack(position);
                eventName();
                getString(R.string.Audio337445_activity_title);
                Analytics.trackEvent(EVENT, "Play", CATEGORY);
                break;

            case CM_PLAY_NO_CACHE:
                playTrack(position);
                eventName();
                getString(R.string.Audio337445_activity_title);
                Analytics.trackEvent(EVENT, "Play", CATEGORY);
                break;

            case CM_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                    // Pause and stop apply only when this list is the service's and the row is its
                    // current track.
                    if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CM_STOP_PLAYING:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                    if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CM_RESET_POSITION:
                // For the playing row, seek to 0 and clear the stored progress; for any other row
                // only the stored progress is cleared, which needs the cache service. The list is
                // redrawn only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean currentEnabled = isCurrentPlaylist && playlist.isCurrentIndex(position);

                    if (currentEnabled) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }

                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // when not bound.
            case CM_FILE_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group returns true, even when its action did nothing.
        return true;
    }

    /**
     * Stores the pending request, then asks for storage permission if it is missing, using the
     * sound type as the request code, with a rationale dialog first when the platform says one is
     * needed. With permission already granted it sets the sound now and clears the pending values.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;

        if (ContextCompat.checkSelfPermission(Audio337445.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Audio337445.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio337445.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

            } else {
                // The OK button sends the request with pendingType; cancel or a dismiss clears the
                // pending values.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio337445.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
        } else {
            switch (type) {
                case CM_SET_RINGTONE:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CM_SET_NOTIFICATION_SOUND:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CM_SET_ALARM_SOUND:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Shows one OK/Cancel dialog with the same click listener on both buttons, so the listener
     * tells them apart by its which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case CM_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CM_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CM_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Stores the request and, after confirmation, opens the system write-settings screen for this
     * package with request code 50, which onActivityResult checks.
     */
    private void requestWriteSettings(final int type, final int position){
        pendingType = type;
        pendingIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:" + "com.dalvitix.dev22.hindiaudiobible");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio337445.this);
        }

        return result;
    }

    /**
     * Called from fetch callbacks; clears the fetch state, then posts to the main-thread handler
     * to swap the progress dialog for the info dialog. The analytics label records whether
     * isNewHtml accepted the item's uri.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public final void run() {
                                 removeDialog(DLG_PROGRESS);
                                 setTrackInfo(item, metadata);
                                 // New content starts at the top; a restored offset is used only
                                 // when the dialog comes back after recreation.
                                 trackScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(DLG_TRACK_INFO);

                                 if (isNewHtml(item.uri)) {
                                     Analytics.trackEvent(EVENT, "Show Track Info", "Valid 7.html");
                                     return;
                                 }

                                 Analytics.trackEvent(EVENT, "Show Track Info", "Invalid 7.html");
                             }
                         }
            );
        }
    }

    /**
     * Builds the dialog texts: with metadata, the song title follows the item title after two line
     * separators and trackShoutcast gets a multi-line status block; without metadata only the item
     * title is used. Artist, album and year are always empty here, so their sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The empty metadata is compared by reference to StreamMetadata.empty(), the same value
        // passed when the fetch is skipped.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String pipe = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackTitle = item.title + pipe + pipe + metadata.getSongTitle();
            } else {
                trackTitle = item.title;
            }

            // A non-zero status picks the online string; each line after it formats one metadata
            // count into its string resource.
            trackShoutcast = getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + pipe + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + pipe + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + pipe + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + pipe + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * A null url never counts as new, so it takes the no-fetch path.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DLG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio337445.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                return dialog;

            case DLG_PROGRESS:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // removeDialog discards the managed dialog, so the next track-info
                                // request creates a fresh one.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DLG_PROGRESS);
                                }
                            }
                        }
                );
                dialog = dlg;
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

        View sectionView;
        View lineView;
        TextView textView;

        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // An empty title shows the track_has_no_title string instead.
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        textView
                        .setText(getString(R.string.track_has_no_title));
                    }
                }

                sectionView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                sectionView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                sectionView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                sectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                sectionView = trackInfoView
                        .findViewById(R.id.description_heading);

                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView
                        .findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, once the content height is
                        // known.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_PROGRESS) {
            // Live streams fetch stream metadata unless isNewHtml rejects the uri, in which case
            // info shows at once with empty metadata. Other items are read from assets or fetched
            // remotely.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        Audio337445MetadataTaskCallback listener = new Audio337445MetadataTaskCallback(this, item);

                        MetadataFetchTask task
                                = new MetadataFetchTask(listener);

                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    Audio337445MetadataListener listener = new Audio337445MetadataListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task
                                = new AssetInfoTask(listener);

                        infoTask = task;

                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // With folder "music" and uri "a.mp3" the asset path is "music/a.mp3";
                            // a null or empty folder uses "a.mp3" as is.
                            String fileName = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                            task.execute(getAssets().openFd(fileName));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio337445AssetErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteFetchTask task
                                = new RemoteFetchTask(listener);

                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No pending item: post the error runnable and record the failure.
                if (handler != null) {
                    handler.post(new Audio337445InfoErrorRunnable(this));
                }

                Analytics.trackEvent(EVENT, "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE does not.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage and a valid row; live streams are refused, as are ringtones
     * on devices without telephony. Otherwise the item, folder and sound type go to
     * SetRingtoneService, whose result broadcast reaches SetRingtoneReceiver.
     */
    private void setSound(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, soundName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws. setSound calls it
     * with the three types listed.
     */
    private String soundName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }
    }

    /**
     * Builds share text as the title plus the present parts of artist, album and year in brackets,
     * then the uri for remote items; with no title it uses the uri. Title "T", artist "A", year
     * "Y", no album gives "T (A, Y)" inside the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String listeningToString = "";

        if (item != null) {
            String titleText = item.title;

            if (titleText != null && titleText.length() > 0) {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;

                boolean artistUsed
                        = artistText != null && artistText.length() > 0;

                boolean albumUsed
                        = albumText != null && albumText.length() > 0;

                boolean yearUsed
                        = yearText != null && yearText.length() > 0;

                // The bracket is added only when at least one part exists, and commas go only
                // between parts that are present.
                if (artistUsed || albumUsed || yearUsed) {
                    titleText += " (";

                    if (artistUsed) {
                        titleText += artistText;

                        if (albumUsed) {
                            titleText += ", " + albumText;
                        }

                        if (yearUsed) {
                            titleText += ", " + yearText;
                        }
                    } else if (albumUsed) {
                        titleText += albumText;

                        if (yearUsed) {
                            titleText += ", " + yearText;
                        }
                    } else if (yearUsed) {
                        titleText += yearText;
                    }

                    titleText += ")";
                }

                listeningToString = titleText;

                if (item.isRemote()) {
                    if (listeningToString.length() > 0) {
                        listeningToString += " ";
                    }

                    listeningToString += item.uri;
                }
            } else {
                titleText = item.uri;

                if (titleText != null && titleText.length() > 0) {
                    listeningToString = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningToString);
    }

    @Override
    public void onClick(View v) {
        int id;

        if (v != null) {
            id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current row, or row 0 when there is no playlist.
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio337445_activity_title);
                    Analytics.trackEvent(EVENT, "Play", CATEGORY);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (shuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (repeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * With the menu item present, swaps in the progress layout now; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the request flag even when no menu item exists, so a queued spinner is never shown.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again, then shows the no-track state when there is no service or it
     * plays another list. Otherwise it sets the range, position, times and title from the service,
     * starts the one-second updater while playing, and installs the seek listener.
     */
    private void refreshPlayback() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();

                    seekBar.setMax(max);

                    // The title is replaced from the service only when the title view was reset or
                    // the current text is empty or the no_track placeholder.
                    if (trackTitleView == null
                            || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // -1 means the service has no position yet, shown as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the self-rescheduling updater after 1000 ms.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPause(audioService.isPlaying());
            }
        }
    }

    /**
     * Refreshes the bar from the service and reschedules itself every 1000 ms while playing; it
     * stops once playback stops or onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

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
    };

    /**
     * Asks the cache service for the full path of a cached name and checks the file exists; a null
     * or empty name, or no cache service, gives false.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Reconciles cache entries with the files on disk and the playback state in the background,
     * returning whether any entry changed; onPostExecute redraws the list unless cancelled. The
     * activity field must be set before execute, as doInBackground reads it without a null check.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio337445 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Nothing is done without a playlist and a bound cache service; the loops also stop
            // early once the task is cancelled.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in, so no row
                    // counts as the one being played.
                    AudioItem currentlyPlayed = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;
                        boolean currentlyPlayedMatch = item.isSameAs(currentlyPlayed);

                        // Entries the cache service does not report as ready are skipped by the
                        // file checks but can still get the playing override below.
                        if (activity.cacheService.isReady(key)) {
                            CacheItem ci = activity.cacheService.getItem(key);

                            // A cached flag is dropped when caching is off or the file is gone; a
                            // DOWNLOADED entry without the flag gets it when the file exists, else
                            // resets to NONE.
                            if (ci.cached) {
                                if (!(useCache && activity.cachedFileExists(ci.fileName))) {
                                    activity.cacheService.setFlag(key, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheState.DOWNLOADED) {
                                if (useCache && activity.cachedFileExists(ci.fileName)) {
                                    activity.cacheService.setFlag(key, true);
                                } else {
                                    activity.cacheService.setStatus(key, CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheState status = ci.state;

                            // With auto-download on, queued downloadable files start downloading;
                            // a PLAYING or STREAMING state left on a row that is not the current
                            // track becomes STOPPED.
                            if (autodownload && (status == CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((status == CacheState.PLAYING
                                    || status == CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !currentlyPlayedMatch)) {
                                activity.cacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // If this item is currently played, override its status.
                        if (isCurrentPlaylist && currentlyPlayedMatch) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(key, CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(key, CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(key, CacheState.PAUSED);
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run; every row that reaches the end
                    // of an entry counts as a change.
                    final int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;

                        if (activity.cacheService.isReady(key)) {
                            CacheItem ci = activity.cacheService.getItem(key);

                            if (ci.cached) {
                                if (useCache && activity.cachedFileExists(ci.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setFlag(key, false);
                            } else {
                                if (ci.state != CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (useCache && activity.cachedFileExists(ci.fileName)) {
                                    activity.cacheService.setFlag(key, true);
                                } else {
                                    activity.cacheService.setStatus(key, CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible; stopBlink restores it
     * to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The manager answers with a LOADED or NOT_LOADED broadcast; the receiver falls back to
     * expandPlaylist on the latter.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio337445_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_2, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static current-playlist field, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio337445_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_2, PLAYLIST_FILENAME);
        Audio337445_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause only when playing and the service holds this playlist; otherwise play is shown.
     * Exactly one of the two buttons is visible once both are found.
     */
    private void updatePlayPause(boolean isPlaying) {
        if (isPlaying && isCurrentPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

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
     * SEQUENTIAL sets the shuffle icon with the secondary tint; SHUFFLE only retints the icon
     * already shown with the primary colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share the repeat icon and differ by tint; ONE_TRACK switches to the
     * repeat-one icon. The last colour filter set in a case is the one that shows.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
                case OFF:
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(
                        Audio337445.this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators are drawn from the stored preferences.
     */
    private void updateIndicators() {
        updateShuffleIndicator(shuffleMode());
        updateRepeatIndicator(repeatMode());
    }

    /**
     * Empty or null messages are ignored; one toast is created lazily and reused.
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
     * The time labels are looked up lazily and skipped quietly when the layout lacks them.
     */
    private void setTotalTime(String timeString) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotal != null) {
            timeTotal.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * still see the latest title.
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
     * Needs the time label; the label is set visible so blinking never leaves it hidden.
     */
    private void stopBlink() {
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Zeroes the bar and the current time, looking up the bar if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    // Hands the new playlist to the service, keeping the service's current track when it
    // is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist matches neither the local nor the new playlist, the service is
        // left untouched. Otherwise the new playlist takes the service's player state and replaces
        // the service's playlist with a start position of 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The current row is kept when the service's index still points at its current
                    // item; otherwise the item is looked up in the new list, first by item and
                    // then by uri. A row not found stays -1 and the index is left unchanged.
                    int current = servicePlaylist.getCurrentIndex();

                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            current = newPlaylist.indexOf(item);

                            if (current == -1) {
                                current = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        // Activity type string reported to the base class.
        return "Audio";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts that follow a
     * setSound request.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!BROADCAST_SET_RINGTONE_RINGTONE_SET.equals(action)) {
                BROADCAST_SET_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both swap in the manager's playlist, apply the stored modes, sync and
     * possibly hand it to the service, redraw the list and update the indicators. NOT_LOADED falls
     * back to expansion, and only an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Audio337445 activity = Audio337445.this;

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                boolean isCurrentPlaylist = true;

                // && binds tighter than ||: no service gives false; a service with a null playlist
                // keeps true; otherwise true only if the service's playlist matches the old local
                // one.
                if (activity.audioService == null
                        || activity.audioService.getPlaylist() != null
                        && !activity.audioService.getPlaylist().matches(activity.playlist)) {
                    isCurrentPlaylist = false;
                }

                RepeatMode repeatMode = activity.repeatMode();
                ShuffleMode shuffleMode = activity.shuffleMode();
                Playlist newPlaylist = Audio337445_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.shuffleMode = shuffleMode;
                    activity.syncServicePlaylist(activity.playlist);
                    activity.refreshList();
                    activity.updateIndicators();
                    // Writes the loaded playlist back through the manager; then redraws the bar
                    // and blinks if paused on this list.
                    activity.savePlaylist();

                    if (isCurrentPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.startPosition = 0;
                    }

                    activity.refreshPlayback();

                    if (activity.audioService != null && activity.isCurrentPlaylist()
                            && activity.audioService.getState() == PlaybackState.Paused) {
                        activity.startBlink();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved file: build the playlist by expansion instead.
                activity.expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean isCurrentPlaylist = true;

                if (activity.audioService == null
                        || activity.audioService.getPlaylist() != null
                        && !activity.audioService.getPlaylist().matches(activity.playlist)) {
                    isCurrentPlaylist = false;
                }

                RepeatMode repeatMode = activity.repeatMode();
                ShuffleMode shuffleMode = activity.shuffleMode();
                Playlist newPlaylist = Audio337445_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.shuffleMode = shuffleMode;
                    activity.syncServicePlaylist(activity.playlist);
                    activity.refreshList();
                    activity.updateIndicators();

                    if (isCurrentPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                activity.hideRefresh();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);

                if (statusName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            activity.hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service currently holds this playlist. State changes
         * drive the buttons, seek bar, title and blink; position, title-text and error broadcasts
         * update their single views.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState name; a missing extra makes valueOf
                // throw.
                switch (PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button, clears the blink and restarts the
                    // bar at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPause(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPause(false);
                        stopBlink();

                        // A stopped track blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws the whole bar, which also restarts the one-second progress
                    // updater.
                    case Playing:
                        refreshPlayback();
                        updatePlayPause(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPause(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing marks follow.
                RecyclerView.Adapter adapter = recycler.getAdapter();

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
                String text = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder; while stopped, any other text is
                // blanked unless the title is already the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a missing message leaves the title as it
                // was.
                String text = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
}
