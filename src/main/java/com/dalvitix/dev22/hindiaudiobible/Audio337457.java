/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, previous, next, shuffle and repeat controls, a seek bar and time
 * labels. In onCreate the playlist is either built at once from resource arrays or requested from
 * Audio337457_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers three
 * receivers, and onStop undoes each of these, so the bound services and receivers are live only
 * between those two calls. Service state reaches the screen through updateServiceState,
 * AudioServiceReceiver and a once-per-second progress runnable, while context menus open track
 * info dialogs, ringtone permission flows, sharing and cache actions.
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
 * Plays audio or video files.
 */
public class Audio337457 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean isFirstRun = true;

    /**
     * Static, so one helper instance is shared by every instance of this activity; isHelperEnabled
     * asks it with the key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio337457_activity_title); }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected final void setContentLayout() {
        // onCreate uses recyclerView with no null check, so this layout must contain
        // R.id.recycler; the other views are looked up with null checks and may be absent.
        setContentView(R.layout.audio_main);
    }

    /**
     * Background colour last passed to applyToolbarColors, painted onto the music controls bar; a
     * value of -1 from the caller leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved
     * across recreation, and several paths compare it with the no_track string to decide whether
     * the title may be overwritten or blanked.
     */
    private String statusText;

    /**
     * Set in playerConnection.onServiceConnected. onStop unbinds but leaves this reference, and
     * only onDestroy sets it to null, so code guards on null rather than on serviceBound.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects and cleared in onStop; while it is null the context menu
     * actions fall back to sending DOWNLOAD or DELETE intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Non-null means registered with broadcastManager. onStart registers a receiver only when its
     * field is null and onStop unregisters and nulls it, so each receiver is registered at most
     * once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Background pass that reconciles cache flags with files on disk; onStop cancels it and drops
     * the reference.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Root of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info description, saved across recreation and reapplied after
     * the description is set, so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are filled by showTrackInfo, displayed by onPrepareDialog(2) and saved
     * in onSaveInstanceState; an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * True only between cacheConnection.onServiceConnected and either onStop or a disconnect.
     */
    private boolean cacheBound;

    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog(3)
     * to start the fetch and cleared when the result arrives or the progress dialog is cancelled;
     * a saved non-null value makes onCreate load the playlist at once.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask metadataTask;

    /**
     * URI that isNewMetadataUrl treats as having produced no metadata, so a live stream with this
     * URI skips the network fetch. It is kept across recreation under "LastBad7Html"; volatile
     * makes a write from any thread visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need Audio337457_PlaylistManager to build the playlist. It
     * decides whether onStop saves the playlist, whether onRestart reloads it and, through
     * needRefreshAction, whether the refresh menu item exists.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first moment both the playlist and the service are available (refreshAdapter
     * or onServiceConnected) starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean startPlaybackPending;

    /**
     * Set true when the activity hands over a non-configuration instance and back to false in
     * onPause.
     */
    private boolean configRetained;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, held only when needRefreshAction was true as the menu was built.
     * While it is null, showRefreshAction cannot show the spinner and records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu honours
     * it and showRefreshAction or hideRefreshAction clear it.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set true whenever the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog(2) only fills the view when it is set.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. After the service connects it may be the very object the
     * service holds, so changes made here (index, shuffle, repeat) are seen by the service too.
     */
    private Playlist playlist;

    private CacheListener pendingDownload;

    /**
     * Looked up afresh by updateServiceState and set to null in onStop; receivers and the progress
     * runnable skip seek work while it is null.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Looked up lazily by setTitleText. playTrack and onStop set it to null, which makes the next
     * updateServiceState rewrite the title from the service.
     */
    private TextView titleView;

    /**
     * The play and pause buttons are found lazily; setPlayPauseVisible shows exactly one of them
     * whenever both exist.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Index passed to LabelFormatter.getLabel when building fallback share text.
     */
    int currentIndex = -1;

    /**
     * Ringtone request in progress, as 1 for ringtone, 2 for notification and 3 for alarm, with
     * the row it applies to in pendingItemIndex. Both are -1 when nothing is pending and are kept
     * through the permission dialog, the permission request and the system settings screen.
     */
    private int pendingRingtoneType = -1;

    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick successive clicks replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Initial colour kept only until applyColors replaces it from the toolbar theme or from an
     * explicit text colour.
     */
    private int primaryColor = -536870913;

    /**
     * Dimmer shade used for the shuffle and repeat indicators when they are off; derived from
     * primaryColor in applyColors.
     */
    private int secondaryColor = -536870913;

    /**
     * serviceBound becomes true when the player service connects. bindRequested stops onStart from
     * issuing a second bindService while the first bind is still pending; onStop resets both.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    /**
     * The context menu adds the ringtone, notification, alarm and share entries only when these
     * flags are true, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = false;

    private boolean notificationMenuEnabled = false;

    private boolean alarmMenuEnabled = false;

    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Visibility toggled on each titleBlinker tick.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; used to deliver track info results and error runnables.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at creation, or -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Track index from the "AutoPlayTrack" launch extra; -1 means none. It is consumed once, in
     * refreshAdapter or onServiceConnected, whichever first finds both playlist and service, and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio337457_activity_title);

        // The controls bar comes from a ViewStub; NO_ID leaves the inflated root with the id from
        // its own layout, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is registered with this activity as click listener; onClick tells them
        // apart by view id, so the ids here and in onClick must agree.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells RecyclerView that adapter changes do not change the list's own size, letting it
        // skip relayout of its parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // gotTrackInfo is true when a restored state had a track info dialog open or a fetch
        // pending; it chooses the maximum playlist age passed to loadPlaylist below.
        boolean gotTrackInfo;
        if (savedInstanceState != null) {
            gotTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gotTrackInfo;

            // The keys read here must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gotTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title text both on screen and in statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gotTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no track request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // A new load or a fallback playlist is only started when the manager service is idle; if
        // it is busy, its result reaches PlaylistManagerReceiver by broadcast and nothing is built
        // here.
        if (!Audio337457_PlaylistManager.isLoadingOrExpanding(this)) {

            boolean expandable = Playlist.isExpandable(
                    this,
                    R.array.Audio337457_track_types,
                    R.array.Audio337457_track_files);
            playlistExpandable = expandable;

            // Expandable tracks are loaded from the saved JSON through the manager. A normal start
            // passes 86,400,000 ms, so a saved playlist up to 24 hours old is accepted; when a
            // track info dialog is being restored the age passed is 0.
            if (expandable) {
                needRefreshAction = true;

                // load immediately when a track info dialog is being restored
                long maxLoadAge =
                        (!showingTrackInfo && !gotTrackInfo) ?
                                86400000L
                                :
                                0L;
                loadPlaylist(maxLoadAge);
            }
            else {  // simple array playlist
                // Non-expandable tracks are built synchronously from the four resource arrays,
                // with the saved shuffle and repeat modes and the class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same asset folder as in expandPlaylist. The manager intents use
                // Audio337457_playlist.json instead.
                expander.path = "Audio337457/playlist_351960_214224_337457";
                expander = expander.addTracks(
                        this,
                        R.array.Audio337457_track_files,
                        R.array.Audio337457_track_titles,
                        R.array.Audio337457_track_descriptions,
                        R.array.Audio337457_track_types
                );
                expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // build() returns the list directly, so the adapter is refreshed at once; no
                // manager broadcast is involved.
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // With the manager busy, a fresh start (no saved state) only recomputes the expandable
            // flags, since restored ones are already in place; an expansion in progress shows the
            // refresh spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio337457_track_types,
                        R.array.Audio337457_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio337457_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display banner graphic ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Store current orientation on startup
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 asks applyColors to take the text colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Sets primaryColor from overrideTextColor, or from the toolbar theme's foreground when it is
     * -1, and leaves it unchanged if -1 is passed and no toolbar theme resolves. secondaryColor
     * starts equal to primaryColor and becomes the theme's inactive shade when a theme exists.
     * Transport buttons and time labels get primaryColor; the shuffle and repeat indicators get
     * secondaryColor until updateShuffleIcon or updateRepeatIcon reflect their modes.
     */
    private void applyColors(int overrideTextColor) {
        // Default text color if it's not set explicitly
        if (overrideTextColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                primaryColor = ThemeUtils.getForegroundColor(toolbarContext);
            }
        } else {
            primaryColor = overrideTextColor;
        }

        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            secondaryColor = ThemeUtils.getInactiveColor(toolbarContext, primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(primaryColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(primaryColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(primaryColor);
    }

    /**
     * A backgroundColor of -1 leaves the controls background alone; the text colour, -1 included,
     * is handed to applyColors.
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds the player service unless bound or a bind is pending, binds the
     * cache service unless bound, and registers the three local receivers. The player bind intent
     * carries PLAYER_TYPE 0.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                        AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter =
                    new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337457.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337457.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Brings the controls in line with the service now; if the service has not connected yet
        // this shows the idle state, and onServiceConnected calls it again.
        updateServiceState();
    }

    /**
     * Returning from stop: onStop saved the playlist, so an EXPANDED status triggers a fresh
     * expansion and a SAVED status reloads the file with the 24-hour age limit. Non-expandable
     * playlists keep the one built in onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio337457_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
     * Saves the list position and player state each time the activity leaves the foreground, so
     * refreshAdapter can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        configRetained = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Saving is skipped while the manager is still loading or expanding, so no SAVE request is
     * sent alongside that work. The teardown then mirrors onStart: cancel the cache task, unbind
     * both services, resetting bindRequested so the next onStart binds again, and unregister the
     * receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio337457_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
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

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views forces fresh lookups after restart.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * The pending fetch is cancelled before the activity goes away so its callback has nothing to
     * report, and the blink timer is stopped.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the restore code in onCreate. pendingItem is written only when non-null, and the
     * scroll offset only while the info dialog is showing with its scroll view present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Publishes a skeleton playlist (asset path, modes, id) through the manager's static
     * setCurrentPlaylist before sending the EXPAND intent with the four resource array ids and the
     * JSON filename. The manager is asked to save after expanding, and the result arrives as
     * PLAYLIST_EXPANDED or ERROR; the refresh spinner runs meanwhile.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio337457.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio337457_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Audio337457/playlist_351960_214224_337457";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio337457_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337457_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337457_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337457_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337457_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337457_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards just swaps its playlist, then scrolls to
     * the "listIndex" stored by savePosition. Auto-play needs both the playlist and the service;
     * when either is missing the pending requests stay for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio337457));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore position on the list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(position);
        }

        if (playlist != null && audioService != null) {

            // && binds tighter than ||, so playback starts when the service is stopped, or when it
            // is paused on a different playlist. Example: autoPlayTrack 3 with the service paused
            // on this same playlist plays nothing, but the request is still dropped.
            if (autoPlayTrack >= 0) {
                // start playing requested track

                boolean isCurrentPlaylist = playlist.matches(
                        audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean isCurrentPlaylist = playlist.matches(
                        audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !isCurrentPlaylist) {
                    // start playing playlist from the first track
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so startPlaybackPending is left as it is.
                return;
            }

            startPlaybackPending = false;
        }
    }

    /**
     * Negative positions come from rows without a valid adapter position and are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        getEventKey();
        getString(R.string.Audio337457_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337457");
    }

    /**
     * Moves the local cursor, then hands the playlist to the service and sends its play action
     * with TRACK_INDEX. If the adapter has no item at that position nothing is sent, though the
     * cursor has already moved. When the player is not bound yet, the same intent is used to bind,
     * and the connection callback refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                adapter.getItem(position) :
                null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so the next updateServiceState rewrites the title from the service.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position goes to
     * getPreferences() instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.dalvitix.dev22.hindiaudiobible.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the indicator, stores its
     * enum name under "REPEAT_MODE" with a synchronous commit, and shows toastText when it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Shuffles the local playlist first, then the service's playlist, but the service's is
     * reshuffled only when its order now differs from the local one. Example: after
     * onServiceConnected adopted the service's playlist both references are one object, already
     * shuffled above, so hasSameOrder is true and no second shuffle happens.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (playlist.shuffleMode ==
                    Playlist.ShuffleMode.SHUFFLE
                    ) {
                playlist.shuffle();
            }
        }

        // This local variable shadows the field; from here on, playlist means the service's
        // playlist and this.playlist the activity's.
        Playlist playlist = audioService != null ?
                audioService.getPlaylist() :
                null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (playlist.shuffleMode ==
                    Playlist.ShuffleMode.SHUFFLE
                    ) {

                boolean shuffleAll = true;
                if (this.playlist != null) shuffleAll = !playlist.hasSameOrder(this.playlist);

                if (shuffleAll) playlist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Reads the enum name stored by setRepeatMode, defaulting to OFF. valueOf throws on an unknown
     * name and never returns null, so the fallbacks below run only when getAudioPreferences
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index when a playlist exists; commit writes synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) firstPosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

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
     * The share item is pinned to the action bar or removed, and the refresh item is kept only
     * when needRefreshAction is set. If a spinner was requested before the menu existed, it is
     * started now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
     * stored modes rather than the last click.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int itemId = (getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries leave handled false, so after changing the mode the item also goes to super.
     * Repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The refresh path saves the list position first, then starts an expansion.
            case R.id.refresh:
                // Current position will likely be reset after refresh, so explicitly
                // save listIndex in SharedPreferences
                savePosition();

                expandPlaylist();

                getEventKey();
                getString(R.string.Audio337457_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337457");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            // With a loaded service track, the text is "listening to" its now-playing text (unless
            // that is the no_track string) followed by the URI for remote items; otherwise the
            // local current item is described. Text still empty falls back to a label for
            // currentIndex.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0) {
                        if (!description.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, description);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeTrack(currentItem);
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
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds a playlist that matches this one, whatever the
     * playback state. False while either is null.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row position, which onContextItemSelected reads back.
     * Invalid positions or a missing playlist produce no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio; notification and alarm only need their
        // flags.
        if (ringtoneMenuEnabled && isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the action from the group id and the row from the item id; an item id of -1 is not
     * one of these entries and goes to super. Every handled group returns true even when its
     * guards stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Stores the item and opens the progress dialog; onPrepareDialog(3) then starts the
            // fetch for pendingItem.
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        currentItem.type.isLiveStream();
                        pendingItem = currentItem;
                        showDialog(3);
                    }
                }

                return true;
            }

            // Groups 1 to 3 first need the system write-settings grant; without it the settings
            // screen flow starts and resumes in onActivityResult.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }

                return true;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }

                return true;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }

                return true;
            }

            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String shareText = describeTrack(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentIndex));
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

                return true;
            }

            // Download, then play. A PLAY intent for this row, carrying the playlist id, manager
            // prefix, title and a PendingIntent that reloads the saved JSON, is wrapped as a
            // PendingIntent the cache service fires when the download ends. Fresh IdGenerator
            // request codes keep each PendingIntent distinct so earlier ones are not reused with
            // stale extras.
            case 11: {
                // download and play when finished
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        int pendingIntentId = IdGenerator.next();

                        String itemTitle = currentItem.title;
                        Intent startServiceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        startServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
                        startServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            startServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        startServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio337457_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            startServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", itemTitle);
                        }
                        Intent loadPlaylistIntent =
                                Audio337457_PlaylistManager.createLoadIntent(this, "Audio337457_playlist.json");
                        startServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, pendingIntentId,
                                startServiceIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(currentItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", currentItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getEventKey();
                            getString(R.string.Audio337457_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio337457");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            // Download without playing, only for downloadable items that are not live streams,
            // through the bound cache service or a DOWNLOAD intent.
            case 12: {
                // download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }

            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }

            case 14: {
                playTrack(index);

                getEventKey();
                getString(R.string.Audio337457_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337457");

                return true;
            }

            case 15: {
                playTrack(index);

                getEventKey();
                getString(R.string.Audio337457_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337457");

                return true;
            }

            // Pause and stop act only when the service holds this playlist and this row is its
            // current track.
            case 16: {
                // pause
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }

                return true;
            }

            case 17: {
                // stop
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }

                return true;
            }

            // For the current track the player seeks to 0 and the cached progress is zeroed; for
            // any other row only the cached progress is zeroed, which needs the cache service. The
            // list is redrawn only when something changed.
            case 18: {
                // reset position
                boolean handled = false;

                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }

                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                return true;
            }

            // Deletes the cached copy through the bound cache service or, when unbound, with a
            // DELETE intent.
            case 19: {
                // delete downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

    }

    /**
     * Stores the request, then needs WRITE_EXTERNAL_STORAGE. Without it, either a rationale dialog
     * or a direct request follows, using requestCode as the request code so
     * onRequestPermissionsResult can map it back. With it, codes 1, 2 and 3 become the ringtone,
     * notification and alarm types and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = itemIndex;

        // android secure permissions (Android 6+)
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Request permission again with a dialog explaining why required

                String message = getString(R.string.file_save_permission_request);
                // One listener serves both buttons; any answer except the positive button, and
                // cancelling the dialog, drops the pending request.
                DialogInterface.OnClickListener positiveListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Try again
                                        ActivityCompat.requestPermissions(Audio337457.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        };
                showPermissionDialog(message, positiveListener, cancelListener);
                // Continues in onRequestPermissionsResult
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The same click listener is attached to OK and Cancel, so the listener must tell the buttons
     * apart by its which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okClick,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClick)
                .setNegativeButton(android.R.string.cancel, okClick)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 apply the ringtone type to pendingItemIndex only when the first result is a
     * grant. The pending fields are cleared on every path, including results for other request
     * codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains the need for write-settings access and, on OK, opens the system screen for this
     * package with request code 50; onActivityResult resumes from there. Declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch Android "Settings" screen
                                Intent settingsResult =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsResult.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                startActivityForResult(settingsResult,
                                        50);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
        showPermissionDialog(message, positiveListener, cancelListener);
        // Continues in onActivityResult
    }

    /**
     * Before Android 6 (API 23) write-settings access is granted with the install, so only newer
     * versions are checked.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Shows the track info dialog for the given item and metadata.
     *
     * @param item
     * @param metadata
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        // Both are cleared before the work is posted, so a later cancel of the progress dialog no
        // longer finds a task to cancel.
        metadataTask = null;

        pendingItem = null;

        // Posting to the handler runs the dialog work on the thread that created the activity,
        // whatever thread delivered the metadata.
        if (handler != null) handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Removing dialog 3 closes the progress dialog and discards it, so the
                        // next request builds a new one.
                        removeDialog(3);  // progress
                        // With metadata, the title gets the song title under a blank line.
                        // Example: item title "A" and song title "B" give "A", two line
                        // separators, then "B". The status block joins five formatted lines with
                        // the system line separator.
                        if (metadata != null && metadata != StreamMetadata.empty()) {
                            String newline = System.getProperty("line.separator");
                            if (metadata.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + newline + newline +
                                        metadata.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // A status of 0 reads as offline; any other value reads as
                            // online.
                            trackInfoShoutcast = getString(metadata.status == 0 ?
                                    R.string.metadata_status_offline : R.string.metadata_status_online) +
                                    newline +
                                    getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                            metadata.uniqueListeners) +
                                    newline +
                                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                    newline +
                                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                    newline +
                                    getString(R.string.metadata_bitrate, metadata.bitrate);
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
                        // onPrepareDialog(2) copies the fields set above into the view just before
                        // it shows.
                        showDialog(2);

                        if (isNewMetadataUrl(item.uri)) {
                            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        } else {
                            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                        }
                    }
                }
        );
    }

    /**
     * False for a null URI or for the URI recorded in lastBadHtml.
     */
    private boolean isNewMetadataUrl(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info is
     * fetched. trackInfoView is reassigned each time dialog 2 is built. Cancelling dialog 3 stops
     * the fetch and removes the dialog, so the next request starts from a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title) // dialog title
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case 3: {
                // Return a basic ProgressDialog with default values
                dialog = new ProgressDialog(this);

                // but show a nonstandard message
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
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

    /**
     * Runs before each showing. For dialog 2 it fills the title, using the no-title text when
     * empty, and shows each other section only when its text is non-empty, hiding heading, divider
     * and text together. For dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    // dialog = track info

                    TextView titleSet =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleSet != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleSet.setText(trackInfoTitle);
                        } else {
                            titleSet.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would act on the old layout. Only a non-empty
                            // description restores the offset.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case 3: {
                // progress dialog: start fetching the track info
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams use MetadataFetchTask unless their URI is recorded as bad, in
                    // which case empty metadata is shown at once. Other items read file info with
                    // a callback that reports back to this activity.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewMetadataUrl(audioItem.uri)) {
                            // live stream
                            pendingItem = audioItem;
                            Audio337457MetadataTaskCallback callback = new Audio337457MetadataTaskCallback(this, audioItem);
                            MetadataFetchTask streamTask = new MetadataFetchTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            // this URL gave no metadata before - show generic metadata instead
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        Audio337457MetadataListener callback = new Audio337457MetadataListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            // asset file
                            AssetInfoTask asyncTask = new AssetInfoTask(callback);
                            metadataTask = asyncTask;
                            try {
                                // Asset paths are relative to the playlist folder when there is
                                // one. Example: folder "music" and uri "a.mp3" open "music/a.mp3";
                                // a null or empty folder opens "a.mp3".
                                String fullPath = audioItem.uri;
                                String assetsFolder = playlist != null ? playlist.folder : null;
                                if (assetsFolder != null && !"".equals(assetsFolder)) {
                                    fullPath = assetsFolder + "/" + fullPath;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(fullPath);
                                asyncTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException ex) {
                                // On failure the task and pending item are cleared and the
                                // progress dialog closes; the title-only info is shown.
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) handler.post(new Audio337457AssetErrorRunnable(this, audioItem));
                            }
                        } else {
                            // remote file
                            RemoteFetchTask remoteTask = new RemoteFetchTask(callback);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, an error runnable is posted and the failure recorded.
                    if (handler != null) handler.post(new Audio337457InfoErrorRunnable(this));
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Request code 50 is the write-settings screen. If access was granted and a request is still
     * pending, the whole flow resumes, storage permission check included; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise any phone type except
     * PHONE_TYPE_NONE counts as a phone.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) (this.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            isPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return isPhone;
    }

    /**
     * Requires mounted external storage, a playlist and a valid row. Live streams are refused, and
     * a plain ringtone is refused on devices without a phone radio. The item, playlist folder and
     * type then go to SetRingtoneService, whose outcome is broadcast as RINGTONE_SET or ERROR.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            // OK to write external files

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = playlist.isValidIndex(itemIndex) ?
                    playlist.getItem(itemIndex) :
                    null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Builds "title (year, album, artist)" from the non-empty parts, adding the URI for remote
     * items, or uses the URI alone when there is no title. Example: title "T", year "Y", no album,
     * artist "A" gives "T (Y, A)". The result is always wrapped in the listening_to string, even
     * when the item is null and the argument is empty.
     */
    private String describeTrack(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String subtitleText = item.year;
                String albumText = item.album;
                String artistText = item.artist;

                boolean hasSubtitle = (subtitleText != null && subtitleText.length() > 0);
                boolean hasAlbum = (albumText != null && albumText.length() > 0);
                boolean hasArtist = (artistText != null && artistText.length() > 0);

                if (hasSubtitle || hasAlbum || hasArtist) {
                    // title (subtitle, album, artist)

                    StringBuilder builder = new StringBuilder(title);

                    builder.append(" (");
                    if (hasSubtitle) {
                        builder.append(subtitleText);
                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(albumText);
                        }
                        if (hasArtist) {
                            builder.append(", ");
                            builder.append(artistText);
                        }
                    } else if (hasAlbum) {
                        builder.append(albumText);
                        if (hasArtist) {
                            builder.append(", ");
                            builder.append(artistText);
                        }
                    } else if (hasArtist) {
                        builder.append(artistText);
                    }
                    builder.append(")");

                    nowPlaying = builder.toString();
                } else {
                    nowPlaying = title;
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    // Only filename
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Play hands the playlist to the service and starts its current index, or 0 when there is no
     * playlist. Previous and next go through the service only when it holds this playlist;
     * otherwise they just move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int vId = v.getId();
        if (vId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getString(R.string.Audio337457_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337457");
            }
        } else if (vId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (vId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (vId == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (vId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(
                        Playlist.AdvanceReason.MANUAL
                );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (vId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE from the stored mode, with a toast
            // for the new state.
            if (getShuffleMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL
                    ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (vId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();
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

    /**
     * Puts the progress view in the refresh item, or records the request when the menu is not
     * built yet.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // Wait until action is ready
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and cancels any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * When the service holds this playlist, enables the seek bar, sets its maximum to the
     * duration, shows position and total time (a value of -1 shows "0:00"), starts progressUpdater
     * if playing and attaches the seek listener. Otherwise everything resets to the idle "no
     * track" state and the list redraws. The title is replaced only when the view is new or the
     * status is missing or no_track, so an error message stays visible.
     */
    private void updateServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null &&
                isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {

                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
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

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Only drags by the user seek, and only while the service holds this playlist;
                // changes made by code return early.
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {

                    if (!fromUser) return;

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                }

            });

            setPlayPauseVisible(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * On connect the activity adopts the service's playlist when it matches its own, so both then
     * share one object; if the service has none or an empty one it is given this activity's
     * playlist. Pending auto-play requests are served here when refreshAdapter could not, since it
     * needed the service. A paused track starts the blink timer.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateServiceState();

            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) titleBlinker.start();
            }

            if (playlist != null && audioService != null) {

                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // The service already has a playlist; adopt it if it is ours
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentPlaylist);
                    }
                } else {
                    // Send this activity's playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Same start test as refreshAdapter: stopped, or paused on another playlist.
                // Example: autoPlayTrack 2 with the service stopped plays row 2 and clears both
                // requests.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);

                    startPlaybackPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());

            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared "audio_cache.dat" file, then merges entries from this
     * activity's own "Audio337457_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile(
                    "audio_cache.dat");
            audioCacheService.loadAndMerge(
                    "Audio337457" +
                            "_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingDownload = null;
        }
    };

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Ignores every broadcast while the service holds another playlist or no matching one. A null
     * or unknown state name makes valueOf throw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                // Not concerned about other playlists
                return;
            }

            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets progress and times and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        updateServiceState();
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and blinks the time label.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. When the service is stopped and the title is
                // already something other than no_track, the new text is replaced by an empty
                // title.
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTitleText(nowPlaying);
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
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
     * Flips the current time label between visible and invisible on each tick; stopTimeBlink stops
     * it and leaves the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Reschedules itself every 1000 ms while the service is playing; the chain ends when playback
     * stops, the seek bar is gone or the service reference is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private void stopTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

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
     * Asks the manager to load the saved JSON if it is no older than maxAgeAllowed milliseconds;
     * the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
     * instead.
     */
    private void loadPlaylist(long maxAgeAllowed) {
        Intent intent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio337457.PlaylistManager.action.LOAD",
                null, this, Audio337457_PlaylistManager.class);

        intent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337457_playlist.json");
        intent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeAllowed);

        startService(intent);
    }

    /**
     * Publishes the current playlist through the manager's static setter, then sends SAVE for the
     * JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio337457.PlaylistManager.action.SAVE",
                null, this, Audio337457_PlaylistManager.class);

        intent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337457_playlist.json");

        Audio337457_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Brings the service's playlist in line with a newly loaded playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service playlist matches neither the current nor the new playlist it is
                // left alone. If it matches the new one only, the new playlist's cursor is moved
                // to the track the service is playing.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // playlists are completely different: leave the service alone
                        return;
                    }
                    // Lock onto the track the service is playing
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used unless it is -1 or points to a different
                    // item than the one playing; then the playing item is searched by identity,
                    // then by URI. Example: service index 4 while the playing item sits at row 6
                    // of the new list gives 6.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = newPlaylist.indexOf(playingItem);
                            if (trackIndex == -1) {
                                // Compare by item path only
                                trackIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes over the service's playback state before it is handed
                // over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's results for this activity's playlist. LOADED and EXPANDED both adopt
     * the manager's playlist, reapply the stored shuffle and repeat modes, sync it into the
     * service and refresh the list and indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev22.hindiaudiobible.Audio337457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: false without a service, true when the
                // service has no playlist or one matching the old one. When it is true,
                // audioService is non-null, so the later setPlaylist call cannot hit a null
                // reference.
                boolean isCurrentPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio337457_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved again at once; the expanded case skips this,
                    // since its EXPAND request asked the manager to save after expanding.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateServiceState();

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio337457_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337457.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs handling here, which stops the refresh spinner; a
                // status name that is not a PlaylistStatus constant makes valueOf throw.
                String stateName = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");

                if (stateName != null) {
                    PlaylistStatus state =
                            PlaylistStatus.valueOf(stateName);

                    switch (state) {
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
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * mode reset the icon and tint it with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; both active modes end up tinted with primaryColor
     * and OFF with secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist; in
     * every other case the play button shows.
     */
    private void setPlayPauseVisible(boolean playing) {
        final boolean showPause = (playing && isCurrentPlaylistPlaying());

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The time and title setters look their view up once and keep it; a missing view is skipped
     * silently.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * no_track checks still see the latest text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache's
     * path for it exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache entries for every playlist item with the files on disk and the playback
     * state, returning a Boolean that says whether any entry changed. It reads the activity's
     * fields from the worker thread, and checks isCancelled between items so onStop's cancel ends
     * the loop early.
     */
    final class PlaylistCacheTask extends
            AsyncTask {

        Audio337457 activity;

        @Override
        protected Object doInBackground(Object[] args) {

            boolean itemsUpdated = false;

            Playlist myList = activity.playlist;
            // With no playlist or no bound cache service there is nothing to check, and false is
            // returned.
            if (myList == null ||
                    activity.audioCacheService == null) {
                return new Boolean(itemsUpdated);
            }

            boolean storageAvailable = CacheSettings.isCacheEnabled();
            boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

            // Loop through the items to see if they are in the cache

            String url;
            CacheItem cacheItem;
            if (activity.audioService != null) {
                // Only the service's current item is compared when the service holds this
                // playlist; otherwise AudioItem.empty() stands in so no row counts as current.
                boolean isCurrentPlaylist =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemIndex = 0, itemCount = activity.playlist.size();
                for (; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                    AudioItem item = activity.playlist.getItem(itemIndex);
                    if (item == null) continue;

                    url = item.uri;

                    boolean currentFile = item.isSameAs(currentItem);

                    // Download cache

                    if (activity.audioCacheService.isReady(url)) {
                        cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.cached) {
                            boolean verified = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
                            if (!verified) {
                                activity.audioCacheService.setFlag(url, false);
                                itemsUpdated = true;
                            }
                        } else if (cacheItem.state ==
                                CacheItem.CacheState.DOWNLOADED) {
                            boolean verified = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
                            if (verified) {
                                activity.audioCacheService.setFlag(url, true);
                            } else {
                                // Reset to default state
                                activity.audioCacheService.setStatus(url,
                                        CacheItem.CacheState.NONE);
                            }
                            itemsUpdated = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, QUEUED downloadable, non-live items are started.
                        // PLAYING or STREAMING rows that are not the current track are set to
                        // STOPPED.
                        if (downloadEnabled &&
                                state == CacheItem.CacheState.QUEUED
                                ) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        }
                        else if (state ==
                                CacheItem.CacheState.PLAYING ||
                                state ==
                                        CacheItem.CacheState.STREAMING) {
                            if (!isCurrentPlaylist || !currentFile) {
                                activity.audioCacheService.setStatus(url,
                                        CacheItem.CacheState.STOPPED);
                                itemsUpdated = true;
                            }
                        }
                    }

                    // The current track's entry mirrors the player: STREAMING or PLAYING while
                    // playing, PAUSED while paused, unchanged otherwise.
                    if (isCurrentPlaylist && currentFile) {
                        // Update current playing/paused/buffering item status
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(url,
                                        CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(url,
                                        CacheItem.CacheState.PLAYING);
                            }
                            itemsUpdated = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(url,
                                    CacheItem.CacheState.PAUSED);
                            itemsUpdated = true;
                        }
                    }
                }
            } else {
                // Service not connected
                int itemIndex = 0, itemCount = activity.playlist.size();
                for (; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                    AudioItem item = activity.playlist.getItem(itemIndex);
                    if (item == null) continue;

                    url = item.uri;

                    // Download cache

                    if (activity.audioCacheService.isReady(url)) {
                        cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.cached) {
                            boolean verified = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
                            if (!verified) {
                                activity.audioCacheService.setFlag(url, false);
                                itemsUpdated = true;
                            }
                        } else if (cacheItem.state ==
                                CacheItem.CacheState.DOWNLOADED) {
                            boolean verified = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
                            if (verified) {
                                activity.audioCacheService.setFlag(url, true);
                            } else {
                                // Reset to default state
                                activity.audioCacheService.setStatus(url,
                                        CacheItem.CacheState.NONE);
                            }
                            itemsUpdated = true;
                        }
                    }
                }
            }

            return new Boolean(itemsUpdated);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list redraws only when something changed, the task was not cancelled and the
            // list still exists.
            boolean itemsUpdated = ((Boolean) result).booleanValue();
            if (!isCancelled() &&
                    itemsUpdated &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter2 = activity.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
